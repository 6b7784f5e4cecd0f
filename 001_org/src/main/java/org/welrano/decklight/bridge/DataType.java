/*
 * Describes a named data type: a base kind plus the extra detail that ENUM, ARRAY and STRUCT need
 * (allowed value names, element type, member types). setBaseType must come before the
 * kind-specific setters, because each of those accessors throws IllegalStateException unless the
 * base type matches. Changing the base type later hides the earlier detail but keeps it stored.
 * Identity rests on the name alone.
 */
package org.welrano.decklight.bridge;

import java.util.Arrays;
import java.util.Collection;

public class DataType {
    private String name;
    private BaseType baseType;
    private DataType componentType;
    private Collection<DataType> components;
    private String enumValues[];

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BaseType getBaseType() {
        return baseType;
    }

    public void setBaseType(final BaseType type) {
        this.baseType = type;
    }

    public DataType getComponentType() {
        if (baseType != BaseType.ARRAY) {
            throw new IllegalStateException("Not an array");
        }
        return componentType;
    }

    public void setComponentType(final DataType componentType) {
        if (baseType != BaseType.ARRAY) {
            throw new IllegalStateException("Not an array");
        }
        this.componentType = componentType;
    }

    public Collection<DataType> getComponents() {
        if (baseType != BaseType.STRUCT) {
            throw new IllegalStateException("Not a struct");
        }
        return components;
    }

    public void setComponents(final Collection<DataType> components) {
        if (baseType != BaseType.STRUCT) {
            throw new IllegalStateException("Not a struct");
        }
        this.components = components;
    }

    public String[] getEnumValues() {
        if (baseType != BaseType.ENUM) {
            throw new IllegalStateException("Not an enum");
        }
        return enumValues;
    }

    public void setEnumValues(final String[] enumValues) {
        if (baseType != BaseType.ENUM) {
            throw new IllegalStateException("Not an enum");
        }
        this.enumValues = enumValues;
    }

    /**
     * Two instances with the same name are equal even if their base types or details differ. The
     * name must be non-null, or this and hashCode throw NullPointerException.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof DataType) {
            final DataType other = (DataType) obj;
            return name.equals(other.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Produces name:KIND followed by the detail and recurses through element types. For example,
     * an ARRAY named "list" of "int":INTEGER gives "list:ARRAY(int:INTEGER)", and an ENUM appends
     * its values as [a, b]. name and baseType must be set, and componentType must be set for an
     * ARRAY.
     */
    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        result.append(name);
        result.append(':');
        result.append(baseType.toString());
        if (baseType == BaseType.ENUM) {
            result.append(Arrays.toString(enumValues));
        } else if (baseType == BaseType.ARRAY) {
            result.append('(');
            result.append(componentType.toString());
            result.append(')');
        } else if (baseType == BaseType.STRUCT) {
            result.append(components.toString());
        }
        return result.toString();
    }
}
