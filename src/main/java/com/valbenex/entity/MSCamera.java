/*
 * Maps the recorder's camera menu XML with XStream annotations: a camera holds menus, each menu
 * carries id and title attributes and a list of items, and each item pairs an id with its label.
 * Every class compares by value over all its fields, and the lists compare element by element in
 * order, so two parses of the same XML are equal and can be told apart from a changed menu.
 */
package com.valbenex.entity;

import androidx.annotation.NonNull;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;
import java.util.Objects;

/**
 * The recorder's cammenu.xml:
 * <camera>
 * <menu id="GSensor" title="G-sensor">
 * <item id="OFF">Off</item>
 * <item id="LOW">Low</item>
 * </menu>
 * </camera>
 */
@XStreamAlias("camera")
public class MSCamera {

    /**
     * Implicit list of menu elements, which stays null rather than empty when there are none.
     */
    @XStreamAlias("menu")
    @XStreamImplicit
    private List<MSMenu> menus;

    public List<MSMenu> getMenus() {
        return menus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MSCamera msCamera = (MSCamera) o;
        // Objects.equals makes a null list equal only to null, so a camera parsed without menus is
        // not equal to one holding an empty list.
        return Objects.equals(menus, msCamera.menus);
    }

    @Override
    public int hashCode() {
        return Objects.hash(menus);
    }

    @NonNull
    @Override
    public String toString() {
        return "MSCamera{" +
                "menus=" + menus +
                '}';
    }

    @XStreamAlias("menu")
    public static class MSMenu {

        /**
         * The id comes from the menu element's attribute, e.g. <menu id="GSensor"> gives
         * "GSensor"; the title is read the same way.
         */
        @XStreamAsAttribute
        @XStreamAlias("id")
        private String id;

        @XStreamAsAttribute
        @XStreamAlias("title")
        private String title;

        /**
         * Items are read by MSItemConverter. The list stays null for a menu without items, such
         * as SDInfo or Version.
         */
        @XStreamAlias("item")
        @XStreamImplicit
        private List<MSItem> items;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<MSItem> getItems() {
            return items;
        }

        public void setItems(List<MSItem> items) {
            this.items = items;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            MSMenu msMenu = (MSMenu) o;
            // Menus with the same id but different titles or items are unequal.
            return Objects.equals(id, msMenu.id) && Objects.equals(title, msMenu.title) && Objects.equals(items, msMenu.items);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, title, items);
        }

        @NonNull
        @Override
        public String toString() {
            return "MSMenu{" +
                    "id='" + id + '\'' +
                    ", title='" + title + '\'' +
                    ", items=" + items +
                    '}';
        }
    }

    /**
     * One choice of a menu: the id is sent to the recorder, the value is its label.
     */
    @XStreamAlias("item")
    public static class MSItem {

        private String id;

        private String value;

        public MSItem() {
        }

        /**
         * Sets both fields at once; equals then compares exactly these two.
         */
        public MSItem(String id, String value) {
            this.id = id;
            this.value = value;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            MSItem msItem = (MSItem) o;
            // Two items with the same id but different labels are unequal, e.g. OFF/Off and
            // OFF/Aus.
            return Objects.equals(id, msItem.id) && Objects.equals(value, msItem.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, value);
        }

        @NonNull
        @Override
        public String toString() {
            return "MSItem{" +
                    "id='" + id + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}
