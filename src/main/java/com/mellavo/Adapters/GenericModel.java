/*
 * Plain row data: a caption plus an optional flag code or drawable resource.
 */
package com.mellavo.Adapters;

public class GenericModel {
    public String Caption;
    public String Icon = null;
    public int ResourceID = -1;
}
