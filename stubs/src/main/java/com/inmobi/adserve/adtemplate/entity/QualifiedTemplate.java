package com.inmobi.adserve.adtemplate.entity;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.velocity.Template;

/**
 * Stand-in for the in-house adtemplate service's QualifiedTemplate (served by no registry): a service template
 * chosen for an ad, with its id.
 */
@Getter
@RequiredArgsConstructor
public class QualifiedTemplate {
  private final Template template;
  private final String templateGuId;
}
