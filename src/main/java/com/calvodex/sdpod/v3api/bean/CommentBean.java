package com.calvodex.sdpod.v3api.bean;

/**
 * A comment.
 */
public class CommentBean extends EntityBeanObject {
}
