package com.belribex.template;

import com.belribex.templateandroid.entity.NetBean;

import java.lang.reflect.Type;

/**
 * Callback of a backend call whose reply is a NetBean: a reply whose code is NetBean.CODE_OK goes
 * to onSuccessData, onData and onResult, any other to onError. onComplete follows onFinish.
 */
public class NetBeanCallback<T extends NetBean> extends JsonCallback<T> {

    @Override
    public void onSuccess(HttpResponse<T> response) {
        super.onSuccess(response);
        T bean = response.body;
        if (bean == null || bean.getCode() != NetBean.CODE_OK) {
            onError(response);
            return;
        }
        onSuccessData(response, bean);
        onData(bean);
        onResult(bean);
    }

    public void onSuccessData(HttpResponse<T> response, T bean) {
    }

    public void onData(T bean) {
    }

    public void onResult(T bean) {
    }

    @Override
    public void onFinish() {
        super.onFinish();
        onComplete();
    }

    public void onComplete() {
    }

    @Override
    Type replyType() {
        Type type = super.replyType();
        return type == Object.class ? NetBean.class : type;
    }
}
