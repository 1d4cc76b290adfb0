package com.calvodex.servicedesk.approval;

/**
 * Base of a module's transformer of approval level and approval JSON in API answers.
 */
public class MLAModuleTransformer
{
    protected MLAModuleTransformer()
    {
    }
}
