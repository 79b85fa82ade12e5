/*
 * A FileItemData that also carries a long downTime, which stays 0 until setDownTime is called.
 * equals requires the same class, then all parent fields, then downTime. hashCode mixes the parent
 * hash with downTime, so the two methods stay consistent.
 */
package com.valbenex.entity;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * 本地文件数据
 */
public class LocalFileItemData extends FileItemData {


    private long downTime;

    public LocalFileItemData(String path, String name, String time, int fileType, boolean downloaded, boolean fromLocal) {
        super(path, name, time, fileType, downloaded, fromLocal);
    }

    public long getDownTime() {
        return downTime;
    }

    public void setDownTime(long downTime) {
        this.downTime = downTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        LocalFileItemData that = (LocalFileItemData) o;
        // Items that differ only in downTime, such as 0 against a set value, are not equal.
        return downTime == that.downTime;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), downTime);
    }

    @NonNull
    @Override
    public String toString() {
        return "LocalFileItemData{" +
                "downTime=" + downTime +
                "} " + super.toString();
    }
}
