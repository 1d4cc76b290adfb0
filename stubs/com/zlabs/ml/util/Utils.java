// Stand-in for the outside ML platform's utilities: re-initialising drops what the stored models worked out.
package com.zlabs.ml.util;

import com.zlabs.ml.wrapper.api.Model;
import com.zlabs.ml.wrapper.api.Storage;

public class Utils {

    public static void reInit() {
        for (Storage storage : Storage.values()) {
            for (Model model : storage.getModels()) {
                model.reset();
            }
        }
    }
}
