package com.inmobi.adserve.adoutput.api;

import com.inmobi.adserve.adoutput.entity.AdTemplateCriteria;

/**
 * Selects the template given the criteria.
 * 
 * 
 */
public interface TemplateSelector {
	/**
	 * Returns the template for the criteria; lookup failures surface as AdTemplateException.
	 */
	AdTemplate selectTemplate(AdTemplateCriteria criteria) throws AdTemplateException;
}
