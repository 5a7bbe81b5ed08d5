package cern.accsoft.commons.core.spring;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * 
 * Property placeholder configurer which copes with missing properties. A default value can be given as a part of the
 * property key, separated by the pipe (|) operator, which separates the property key and the default value.
 * 
 * 
 */
public class PropertyPlaceholderConfigurerWithDefaults extends PropertyPlaceholderConfigurer {

	/** base class' logger */
	private static final Log LOGGER = LogFactory.getLog(PropertyPlaceholderConfigurerWithDefaults.class);

	/** the separator of default value */
	public static final String DEFAULT_VALUE_SEPARATOR = "\\|";

	/**
	 * This method returns array with up to two items containing the property key and, if specified, the default
	 * value.
	 * 
	 * @param fullPropName
	 *            the property key from bean configuration
	 * @return the array of items (index 0 - key, index 1 default value)
	 */
	private String[] getSplittedPropName(String fullPropName) {
		// The separator is a regular expression for a literal pipe, so "timeout|30" splits into
		// ["timeout", "30"], "timeout|" into ["timeout", ""] and "timeout" alone gives a single item.
		return fullPropName.split(DEFAULT_VALUE_SEPARATOR, -1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String resolveSystemProperty(String key) {
		// System properties are looked up by the key part only. The default after the pipe is not
		// applied here.
		key = getSplittedPropName(key)[0];
		return super.resolveSystemProperty(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String resolvePlaceholder(String placeholder, Properties props) {
		String[] split = getSplittedPropName(placeholder);
		// The assertion only runs with assertions enabled. Without them, "a|b|c" uses "b" as the
		// default and ignores "c".
		assert split.length <= 2;
		if (split.length == 1) {
			// With no separator the whole placeholder is the key, and a missing property returns
			// null.
			return props.getProperty(placeholder);
		} else {
			if (LOGGER.isDebugEnabled()) {
				// This lookup exists only to log the fallback, so it is skipped unless debug is
				// enabled.
				if (!props.containsKey(split[0])) {
					LOGGER.debug("The property [" + split[0] + "] is not defined. The default [" + split[1] + "] is taken instead");
				}
			}
			// The default is used only when the key is absent. A property defined as an empty
			// value still wins.
			return props.getProperty(split[0], split[1]);
		}
	}

}
