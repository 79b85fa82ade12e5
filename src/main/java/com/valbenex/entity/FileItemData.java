/*
 * A mutable, Serializable record for one file entry: path, name, a time string, an int file type,
 * and flags for downloaded and local. equals and hashCode use all six fields and require the exact
 * same class, so a subclass instance never equals a plain FileItemData. Any setter call changes
 * the hash, so an item must not be changed while it sits in a HashSet or serves as a HashMap key.
 */
package com.valbenex.entity;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * 本地文件数据
 */
public class FileItemData extends BaseFileItem {

    /**
     * 路径
     */
    private String path;

    /**
     * 文件名
     */
    private String name;

    /**
     * 时间
     */
    private String time;

    /**
     * 文件类型
     */
    private int fileType;

    /**
     * 是否已经下载
     */
    private boolean downloaded;

    /**
     * 是否是本地文件
     */
    private boolean fromLocal;


    /**
     * Stores every argument as given, nulls included. Nothing checks fromLocal against downloaded.
     */
    public FileItemData(String path, String name, String time, int fileType, boolean downloaded, boolean fromLocal) {
        this.path = path;
        this.name = name;
        this.time = time;
        this.fileType = fileType;
        this.downloaded = downloaded;
        this.fromLocal = fromLocal;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getFileType() {
        return fileType;
    }

    /**
     * Takes any int; FileType lists IMAGE 0 and VIDEO 1, but nothing limits the value to those.
     */
    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isFromLocal() {
        return fromLocal;
    }

    public void setFromLocal(boolean fromLocal) {
        this.fromLocal = fromLocal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing with getClass() instead of instanceof keeps equals symmetric with
        // LocalFileItemData, which adds downTime.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileItemData that = (FileItemData) o;
        // Objects.equals treats two null paths, names or times as equal instead of throwing.
        return fileType == that.fileType && downloaded == that.downloaded && fromLocal == that.fromLocal && Objects.equals(path, that.path) && Objects.equals(name, that.name) && Objects.equals(time, that.time);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items always get equal hashes.
        return Objects.hash(path, name, time, fileType, downloaded, fromLocal);
    }

    @NonNull
    @Override
    public String toString() {
        return "FileItemData{" +
                "path='" + path + '\'' +
                ", name='" + name + '\'' +
                ", time='" + time + '\'' +
                ", fileType=" + fileType +
                ", downloaded=" + downloaded +
                ", fromLocal=" + fromLocal +
                '}';
    }
}
