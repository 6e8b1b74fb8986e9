package com.inmobi.phoenix.entity.site;

/**
 * Stand-in for the Phoenix framework's CategoryWeight (in-house, served by no registry): a weighted site category;
 * nothing here reads one.
 */
public class CategoryWeight {
}
