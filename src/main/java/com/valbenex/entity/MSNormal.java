/*
 * XStream mapping for a Normal element with repeated file children and an amount. files is an
 * implicit list, so each file child becomes one MSFile entry in document order. The list is left
 * null when no file child exists. amount stays a string, so callers must parse it, and nothing
 * ties it to the size of files.
 */
package com.valbenex.entity;

import androidx.annotation.NonNull;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;
import java.util.Objects;

@XStreamAlias("Normal")
public class MSNormal {

    @XStreamAlias("file")
    @XStreamImplicit
    private List<MSFile> files;

    @XStreamAlias("amount")
    private String amount;

    public List<MSFile> getFiles() {
        return files;
    }

    public void setFiles(List<MSFile> files) {
        this.files = files;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MSNormal msNormal = (MSNormal) o;
        // List equality depends on order, so reordered but identical files make two instances
        // unequal.
        return Objects.equals(files, msNormal.files) && Objects.equals(amount, msNormal.amount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(files, amount);
    }

    @NonNull
    @Override
    public String toString() {
        return "MSNormal{" +
                "files=" + files +
                ", amount='" + amount + '\'' +
                '}';
    }
}
