/*
 * Checks the "${name|default}" syntax of PropertyPlaceholderConfigurerWithDefaults. A bean
 * definition with three placeholder values is processed against properties that hold "defined" set
 * to "value" and "empty" set to "". The resulting bean shows what each placeholder resolved to,
 * and an undefined name without a default must fail.
 */
package cern.accsoft.commons.core.spring;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class PropertyPlaceholderConfigurerWithDefaultsTest {

    /** A bean with three text properties. */
    public static class Target {
        String a;
        String b;
        String c;

        public void setA(String a) {
            this.a = a;
        }

        public void setB(String b) {
            this.b = b;
        }

        public void setC(String c) {
            this.c = c;
        }
    }

    /**
     * Builds a new factory on each call and resolves placeholders in postProcessBeanFactory before
     * getBean, so the bean is created with the resolved text.
     */
    private static Target configure(String a, String b, String c) {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        factory.registerBeanDefinition("target", BeanDefinitionBuilder.genericBeanDefinition(Target.class)
                .addPropertyValue("a", a).addPropertyValue("b", b).addPropertyValue("c", c).getBeanDefinition());
        Properties props = new Properties();
        props.setProperty("defined", "value");
        props.setProperty("empty", "");
        PropertyPlaceholderConfigurerWithDefaults configurer = new PropertyPlaceholderConfigurerWithDefaults();
        configurer.setProperties(props);
        configurer.postProcessBeanFactory(factory);
        return factory.getBean(Target.class);
    }

    @Test
    public void defaultsApplyOnlyToUndefinedProperties() {
        // The default is used only when the name is missing: "defined" keeps "value", "empty"
        // keeps its empty text, and only "undefined" falls back.
        Target target = configure("${defined|other}", "${empty|other}", "${undefined|fallback}");
        assertEquals("value", target.a);
        assertEquals("", target.b);
        assertEquals("fallback", target.c);
        assertEquals("value", configure("${defined}", "x", "y").a);

        // An empty default after the bar gives an empty string for an undefined name, while a
        // defined name still ignores it.
        Target emptyDefaults = configure("${undefined|}", "${defined|}", "z");
        assertEquals("", emptyDefaults.a);
        assertEquals("value", emptyDefaults.b);
    }

    /**
     * With no bar and no property, resolution fails with BeanDefinitionStoreException.
     */
    @Test(expected = BeanDefinitionStoreException.class)
    public void anUndefinedPropertyWithoutDefaultFails() {
        configure("${undefined}", "x", "y");
    }
}
