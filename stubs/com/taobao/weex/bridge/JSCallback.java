// Stand-in for the Weex runtime's callback that hands a value back to page script.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
