/*
 * XStream mapping for a camera XML reply with version, camtype and a filefolder element of
 * repeated folder names, laid out as in the class comment. Annotations bind element names to
 * fields. They take effect only if the XStream instance processes this class's annotations;
 * otherwise it expects element names spelled like the fields, such as fileFolder. The nested
 * FileFolder uses an implicit collection, so each folder element becomes one list entry and no
 * wrapping list element is needed. equals, hashCode and toString cover every field.
 */
package com.valbenex.entity;

import androidx.annotation.NonNull;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;
import java.util.Objects;

/**
 * <camera>
 * <version>...</version>
 * <camtype>...</camtype>
 * <filefolder>
 * <folder>Normal</folder>
 * <folder>Event</folder>
 * <folder>Parking</folder>
 * <folder>Photo</folder>
 * </filefolder>
 * </camera>
 */
@XStreamAlias("camera")
public class MSDirs {

    @XStreamAlias("version")
    private String version;

    @XStreamAlias("camtype")
    private String camtype;

    /**
     * Stays null when the reply has no filefolder element, because XStream leaves fields for
     * missing elements unset.
     */
    @XStreamAlias("filefolder")
    private FileFolder fileFolder;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCamtype() {
        return camtype;
    }

    public void setCamtype(String camtype) {
        this.camtype = camtype;
    }

    public FileFolder getFileFolder() {
        return fileFolder;
    }

    public void setFileFolder(FileFolder fileFolder) {
        this.fileFolder = fileFolder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MSDirs msDirs = (MSDirs) o;
        return Objects.equals(version, msDirs.version) && Objects.equals(camtype, msDirs.camtype) && Objects.equals(fileFolder, msDirs.fileFolder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, camtype, fileFolder);
    }

    @NonNull
    @Override
    public String toString() {
        // This text labels the object Dirs, not MSDirs.
        return "Dirs{" +
                "version='" + version + '\'' +
                ", camtype='" + camtype + '\'' +
                ", fileFolder=" + fileFolder +
                '}';
    }

    @XStreamAlias("filefolder")
    public static class FileFolder {

        /**
         * Each folder child is read as one String in document order. With no folder children,
         * XStream leaves this list null rather than empty, so callers must check for null.
         */
        @XStreamAlias("folder")
        @XStreamImplicit
        private List<String> folders;

        public List<String> getFolders() {
            return folders;
        }

        public void setFolders(List<String> folders) {
            this.folders = folders;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            FileFolder that = (FileFolder) o;
            // List.equals compares size and order, so the same folders in a different order are
            // not equal.
            return Objects.equals(folders, that.folders);
        }

        @Override
        public int hashCode() {
            return Objects.hash(folders);
        }

        @NonNull
        @Override
        public String toString() {
            return "FileFolder{" +
                    "folders=" + folders +
                    '}';
        }
    }
}
