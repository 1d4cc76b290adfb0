// Stand-in for the outside dashboard builder's page conversions; the builder host is not here, so a page keeps one form: what the builder sends is stored, edited and shown as it is.
package com.zoho.dashboard.util;

public class IntegrationUtil {

    // The form in which the builder edits a stored page.
    public static String getBuilderContent(String storedContent) {
        return storedContent;
    }

    // The form in which a page from the builder is stored.
    public static String getStorableContent(String builderContent) {
        return builderContent;
    }

    // The form in which a stored page is shown.
    public static String getLiveContent(String storedContent) {
        return storedContent;
    }
}
