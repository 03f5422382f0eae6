/*
 * Registers this namespace's XML element parsers: a "transformer" element builds a
 * VolanteMuleTransformer message processor.
 */
package com.cyrilin.mule;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.collection.ChildMapEntryDefinitionParser;
import org.mule.config.spring.parsers.specific.MessageProcessorDefinitionParser;

public class VolanteMuleNamespaceHandler extends AbstractMuleNamespaceHandler {
    
    public void init()
    {
        registerBeanDefinitionParser("transformer", new MessageProcessorDefinitionParser(VolanteMuleTransformer.class));
        // Each transform-context child adds one entry to the transformContext map collection,
        // which Spring passes to the transformer's setTransformContext.
        registerMuleBeanDefinitionParser("transform-context", new ChildMapEntryDefinitionParser("transformContext")).addCollection("transformContext");
    }
    
}
