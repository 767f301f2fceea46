// Stand-in for the Weex runtime's description of a component node: its ref on the page.
package com.taobao.weex.ui.action;

public class BasicComponentData {
    private final String mRef;

    public BasicComponentData(String ref) {
        this.mRef = ref;
    }

    public String getRef() {
        return mRef;
    }
}
