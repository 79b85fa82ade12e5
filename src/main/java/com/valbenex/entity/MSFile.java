/*
 * XStream model of one file in the recorder's listing, holding only the raw name path and the time
 * string as the device sends them. Equality and the hash cover both fields, so the same path with
 * a different time counts as a different file.
 */
package com.valbenex.entity;

import androidx.annotation.NonNull;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Objects;

/**
 * One file element of a listing, e.g. name /SD/Normal/20240102_101112_001.MP4 and time
 * 2024-01-02 10:11:12. The other elements of a file are skipped.
 */
@XStreamAlias("file")
public class MSFile {

    @XStreamAlias("name")
    private String name;

    @XStreamAlias("time")
    private String time;

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MSFile msFile = (MSFile) o;
        return Objects.equals(name, msFile.name) && Objects.equals(time, msFile.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, time);
    }

    @NonNull
    @Override
    public String toString() {
        return "MSFile{" +
                "name='" + name + '\'' +
                ", time='" + time + '\'' +
                '}';
    }
}
