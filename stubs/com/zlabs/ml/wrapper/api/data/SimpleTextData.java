// Stand-in for the outside ML platform's plain text input: the texts to query.
package com.zlabs.ml.wrapper.api.data;

import java.util.ArrayList;
import java.util.List;

public class SimpleTextData {

    private List<String> texts;

    public SimpleTextData(List<String> texts) {
        this.texts = new ArrayList<String>(texts);
    }

    public List<String> getTexts() {
        return texts;
    }
}
