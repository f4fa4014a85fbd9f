package com.belribex.templateandroid.entity;

/**
 * 用于统计的对象需要实现该接口
 */
public interface IStatBean {
    /**
     * 返回当前的id
     *
     * @return id
     */
    String getStatId();

    /**
     * 返回当前的type
     *
     * @return type
     */
    String getStatType();
}
