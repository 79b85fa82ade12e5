/*
 * Two distinct int codes for item kinds, HEADER 0 and DATA 1.
 */
package com.valbenex.entity;

/**
 * item类型
 */
public interface ItemType {

    int HEADER = 0;

    int DATA = 1;
}
