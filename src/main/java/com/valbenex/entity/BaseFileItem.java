package com.valbenex.entity;

import java.io.Serializable;

/**
 * 本地文件item的基类
 */
public class BaseFileItem implements Serializable {
}
