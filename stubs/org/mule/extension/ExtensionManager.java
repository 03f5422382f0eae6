package org.mule.extension;

/**
 * Stand-in for the interface of the same name in mule-extensions-api, which Maven Central does not
 * serve: mule-core 3.9.0 names the type, and its context does not start without it.
 */
public interface ExtensionManager
{
}
