package com.belribex.templateandroid.entity;

import java.util.List;

/**
 * One page of the signed-in user's collected templates and their total count.
 */
public class CollectTemplateBean {
    private List<TemplateBean> templateList;
    private int collectionTotalNum;

    public List<TemplateBean> getTemplateList() {
        return templateList;
    }

    public int getCollectionTotalNum() {
        return collectionTotalNum;
    }
}
