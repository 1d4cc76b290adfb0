package com.calvodex.servicedesk.sdpai.utils;

import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cuts the signature (and anything below it) from a mail's text: from the first sign-off line
 * ("-- ", "Regards", "Thanks", "Sent from ..." and the like).
 */
public class SignatureRemoval {

    private static Logger logger = Logger.getLogger(SignatureRemoval.class.getName());

    private static final Pattern SIGN_OFF = Pattern.compile("(?im)^\\s*(--\\s*$|(best |kind |warm )?regards\\b|thanks( and regards| & regards)?\\s*,?\\s*$|thank you\\s*,?\\s*$|cheers\\s*,?\\s*$|sincerely\\b|sent from my\\b)");

    /** The text above the signature; null when no signature is found. */
    public static String signatureRemovalAPI(String mailContent) {
        if (mailContent == null) {
            return null;
        }
        Matcher matcher = SIGN_OFF.matcher(mailContent);
        if (!matcher.find() || matcher.start() == 0) {
            return null;
        }
        return mailContent.substring(0, matcher.start()).trim();
    }
}
