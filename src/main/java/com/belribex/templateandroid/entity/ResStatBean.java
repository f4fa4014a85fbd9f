/*
 * Stores an operation type, a resource type and a resource id as given; the three fields are set
 * only by the constructor.
 */
package com.belribex.templateandroid.entity;

/**
 * 资源的埋点
 */
public class ResStatBean {
    /**
     * 行为
     */
    private String optype;
    /**
     * 资源类型
     */
    private String rtype;
    /**
     * 资源id
     */
    private String rid;

    public ResStatBean(String optype, String rtype, String rid) {
        this.optype = optype;
        this.rtype = rtype;
        this.rid = rid;
    }
}
