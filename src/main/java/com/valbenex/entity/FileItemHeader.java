package com.valbenex.entity;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Date header above a group of files.
 */
public class FileItemHeader extends BaseFileItem {

    /**
     * The date, e.g. 2024-01-02. Two headers with the same title are equal, so a new header can
     * stand for the one held in a list.
     */
    private String title;

    public FileItemHeader(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FileItemHeader that = (FileItemHeader) o;
        return Objects.equals(title, that.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title);
    }

    @NonNull
    @Override
    public String toString() {
        return "FileItemHeader{" +
                "title='" + title + '\'' +
                '}';
    }
}
