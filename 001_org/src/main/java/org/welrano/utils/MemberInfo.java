package org.welrano.utils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * MemberInfo wraps a field/property-setting details of a class.
 * 
 */
public class MemberInfo {

    /**
     * Exactly one of field or property is set; a null field marks a property.
     */
    private Field field; // not null in case a field, else not used
    private PropertyDescriptor property; // not null in case a property, else
    // not used
    private Method reader = null; // not null in case property, else not used
    private Method writer = null; // not null in case property, else not used
    /**
     * True only when private lookup was allowed; set even if no declared field is found.
     */
    private boolean isPrivate = false;

    /**
     * Construct MemberInfo from Field.
     * 
     * @param field
     *            field to wrap
     */
    MemberInfo(Field field) {
        this.field = field;
    }

    /**
     * Construct MemberInfo from PropertyDescriptor.
     * 
     * @param property
     *            property to wrap
     */
    MemberInfo(PropertyDescriptor property) {
        this.property = property;
        reader = property.getReadMethod();
        writer = property.getWriteMethod();
    }

    /**
     * Construct MemberInfo of the given name in the given class.
     * 
     * @param type
     *            java class
     * @param name
     *            member name
     * @param allowPrivate
     *            if true, private members are OK, else only public accessable
     *            members
     * @param stopType
     *            in case private fields are OK, stop looking when this type is
     *            hit in the class hierarchy
     */
    MemberInfo(Class<?> type, String name, boolean allowPrivate, Class<?> stopType) {
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalArgumentException("Specified name is empty or null");
        }
        try {
            // Order of lookup: public field, then bean property with lower-cased first letter,
            // then declared fields up the hierarchy.
            this.field = type.getField(name);
        } catch (NoSuchFieldException ex) {
            this.field = null;
            // "Width" becomes "width" for the property name.
            String lName = Introspector.decapitalize(name);
            try {
                // Introspection also finds properties with only a getter or only a setter.
                for (PropertyDescriptor pd : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
                    if (pd.getName().equals(lName)) {
                        this.property = pd;
                    }
                }
                if (property == null) {
                    throw new IntrospectionException("Property not found: " + lName);
                }
                reader = property.getReadMethod();
                writer = property.getWriteMethod();
            } catch (IntrospectionException e) {
                this.property = null;
                if (allowPrivate) {
                    isPrivate = true;
                    Class<?> curType = type;
                    // Stops before stopType, so its fields and those of its superclasses are not
                    // searched; a null stopType searches to Object.
                    while ((curType != null) && (field == null) && !curType.equals(stopType)) {
                        try {
                            field = curType.getDeclaredField(name);
                        } catch (NoSuchFieldException ex2) {
                            curType = curType.getSuperclass();
                        }
                    }
                }
            }
        }
        // Both lookups failing is reported as IllegalArgumentException.
        if ((field == null) && (property == null)) {
            throw new IllegalArgumentException("Member not found: " + name);
        }
    }

    /**
     * Construct MemberInfo of the given name in the given class.
     * 
     * @param type
     *            java class
     * @param name
     *            member name
     */
    public MemberInfo(Class<?> type, String name) {
        this(type, name, false, null);
    }

    /**
     * Construct MemberInfo of the given name in the given class.
     * 
     * @param type
     *            java class
     * @param name
     *            member name
     * @param stopType
     *            in case private fields are OK, stop looking when this type is
     *            hit in the class hierarchy
     */
    public MemberInfo(Class<?> type, String name, Class<?> stopType) {
        this(type, name, true, stopType);
    }

    /**
     * Return true if setting refers to a property, else it refers to a field.
     * 
     * @return true if setting refers to a property, else it refers to a field
     */
    public boolean isProperty() {
        if (field == null) {
            return true;
        }
        return false;
    }

    /**
     * Return true if setting is a public one, else it refers to an normally
     * hidden setting (field).
     * 
     * @return true if setting is a public one
     */
    public boolean isPublic() {
        return !isPrivate;
    }

    /**
     * Return true if setting is read-only.
     * 
     * @return true if setting is read-only, else false
     */
    public boolean isReadOnly() {
        if (isProperty()) {
            if (writer == null) {
                return true;
            } else {
                return false;
            }
        } else {
            // A field is read-only only when final; write-only is never true for fields.
            return Modifier.isFinal(field.getModifiers());
        }
    }

    /**
     * Return true if setting is write-only.
     * 
     * @return true if setting is write-only.
     */
    public boolean isWriteOnly() {
        if (isProperty()) {
            if (reader == null) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Return the value class of the setting.
     * 
     * @return value class of the setting
     */
    public Class<?> getType() {
        if (isProperty()) {
            return property.getPropertyType();
        } else {
            return field.getType();
        }
    }

    /**
     * Get the setting's value using the property/field.
     * 
     * @param instance
     *            instance to obtain value from
     * @return value obtained
     * @throws InvocationTargetException
     *             in case property accessor throws
     */
    public Object getValue(Object instance) throws InvocationTargetException {
        try {
            if (isProperty()) {
                return reader.invoke(instance);
            } else {
                if (isPrivate) {
                    // Access is opened only for the duration of one read or write and closed again
                    // afterwards.
                    field.setAccessible(true);
                    try {
                        return field.get(instance);
                    } finally {
                        field.setAccessible(false);
                    }
                } else {
                    return field.get(instance);
                }
            }
        } catch (IllegalAccessException ex) {
            // Reflection access failures surface as IllegalAccessError, an unchecked error.
            throw new IllegalAccessError(ex.getMessage());
        }
    }

    /**
     * Set the setting's value using the property/field.
     * 
     * @param instance
     *            instance to set value in
     * @param value
     *            value to set
     * @throws InvocationTargetException
     *             in case property accessor throws
     */
    public void setValue(Object instance, Object value) throws InvocationTargetException {
        try {
            if (isProperty()) {
                writer.invoke(instance, value);
            } else {
                if (isPrivate) {
                    field.setAccessible(true);
                    try {
                        field.set(instance, value);
                    } finally {
                        field.setAccessible(false);
                    }
                } else {
                    field.set(instance, value);
                }
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalAccessError(ex.getMessage());
        }
    }

    /**
     * Return the name of the setting.
     * 
     * @return name of the setting
     */
    public String getName() {
        if (isProperty()) {
            return property.getName();
        } else {
            return field.getName();
        }
    }

    /**
     * Get an annotation.
     * 
     * @param annotationClass
     *            type of annotation to retrieve
     * @return annotation found or null
     */
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
        if (isProperty()) {
            // write takes precedence as annotation source
            if (writer != null) {
                return writer.getAnnotation(annotationClass);
            } else {
                return reader.getAnnotation(annotationClass);
            }
        } else {
            return field.getAnnotation(annotationClass);
        }
    }

    /**
     * Get all annotation for setting.
     * 
     * @return annotation found or an empty array
     */
    public Annotation[] getAnnotations() {
        if (isProperty()) {
            // write takes precedence as annotation source
            if (writer != null) {
                return writer.getAnnotations();
            } else {
                return reader.getAnnotations();
            }
        } else {
            return field.getAnnotations();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MemberInfo) {
            MemberInfo other = (MemberInfo) obj;
            // A field and a property never compare equal, even with the same name.
            if (isProperty() != other.isProperty()) {
                return false;
            }
            if (isProperty()) {
                return this.property.equals(other.property);
            } else {
                return this.field.equals(other.field);
            }
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        if (isProperty()) {
            return this.property.hashCode();
        } else {
            return this.field.hashCode();
        }
    }

}
