package com.valbenex.entity;

/**
 * 文件item类型的约束
 */
public interface FileType {

    /**
     * 图片
     */
    int IMAGE = 0;

    /**
     * 视频
     */
    int VIDEO = 1;
}
