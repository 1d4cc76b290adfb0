package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.util.logging.Logger;

public class CurrencyUtil {

    private static Logger logger = Logger.getLogger(CurrencyUtil.class.getName());

    // The symbol of the base currency (GlobalConfig Currency/BaseCurrencySymbol, "$" by default).
    public String getBaseCurrencySymbol() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("BaseCurrencySymbol", "Currency", "$");
    }
}
