package com.calvodex.servicedesk.sdpai.utils;

import org.jsoup.Jsoup;

/**
 * A request as a training example: its subject and description, and the category and template it
 * ended with.
 */
public class AIWorkOrder {

    private final Long workOrderId;
    private final String subject;
    private final String description;
    private final Long categoryId;
    private final Long templateId;

    public AIWorkOrder(Long workOrderId, String subject, String description, Long categoryId, Long templateId) {
        this.workOrderId = workOrderId;
        this.subject = subject;
        this.description = description;
        this.categoryId = categoryId;
        this.templateId = templateId;
    }

    public Long getWorkOrderId() {
        return workOrderId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    /** Subject and plain-text description on one line. */
    public String getText() {
        String desc = description == null ? "" : Jsoup.parse(description).text();
        return ((subject == null ? "" : subject) + " " + desc).replaceAll("\\s+", " ").trim();
    }
}
