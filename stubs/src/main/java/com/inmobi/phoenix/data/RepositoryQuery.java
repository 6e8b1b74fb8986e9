package com.inmobi.phoenix.data;

/**
 * Stand-in for the Phoenix framework's RepositoryQuery (in-house, served by no registry): a kind of query.
 */
public interface RepositoryQuery {
}
