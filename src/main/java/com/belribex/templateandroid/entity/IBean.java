package com.belribex.templateandroid.entity;

/**
 * 数据实体的标记接口
 */
public interface IBean {
}
