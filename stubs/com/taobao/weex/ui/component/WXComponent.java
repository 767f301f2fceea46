// Stand-in for the Weex runtime's base of a native component, with what the host does with one:
// it makes the view, sets props through the setters annotated with their names, hands events to
// the instance and passes on activity results, permission results and destruction.
package com.taobao.weex.ui.component;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.ui.action.BasicComponentData;

import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class WXComponent<T extends View> {
    private final WXSDKInstance mInstance;
    private final BasicComponentData mBasicComponentData;
    private T mHost;

    public WXComponent(WXSDKInstance instance, WXVContainer parent, int type, BasicComponentData basicComponentData) {
        this(instance, parent, basicComponentData);
    }

    /**
     * The parent is dropped in this stub, unlike the runtime's WXComponent, which keeps it for
     * getParent.
     */
    public WXComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        this.mInstance = instance;
        this.mBasicComponentData = basicComponentData;
    }

    protected abstract T initComponentHostView(Context context);

    public void createView() {
        mHost = initComponentHostView(mInstance.getContext());
    }

    public T getHostView() {
        return mHost;
    }

    public void updateProperties(Map<String, Object> props) {
        for (Map.Entry<String, Object> prop : props.entrySet()) {
            for (Method method : getClass().getMethods()) {
                WXComponentProp wxProp = method.getAnnotation(WXComponentProp.class);
                UniComponentProp uniProp = method.getAnnotation(UniComponentProp.class);
                String name = wxProp != null ? wxProp.name() : uniProp != null ? uniProp.name() : null;
                if (prop.getKey().equals(name)) {
                    try {
                        method.invoke(this, prop.getValue());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(e.getCause());
                    }
                }
            }
        }
    }

    public void fireEvent(String type, Map<String, Object> params) {
        mInstance.fireEvent(mBasicComponentData.getRef(), type, params);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Does nothing in this stub, while the runtime's WXComponent.destroy also releases the
     * component's host view and state.
     */
    public void destroy() {
    }
}
