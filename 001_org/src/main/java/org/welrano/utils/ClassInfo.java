package org.welrano.utils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ClassInfo keeps the details of a class regarding property/field settings.
 * 
 */
public class ClassInfo<T> {

    /**
     * Keyed by member name; a bean property with the same name as a public field replaces the
     * field entry.
     */
    private final Map<String, MemberInfo> members = new LinkedHashMap<String, MemberInfo>();

    /**
     * Construct class info based on the given class.
     * 
     * @param type
     *            class to derive info from
     */
    public <M extends T> ClassInfo(Class<M> type) {
        for (Field field : type.getFields()) {
            int mod = field.getModifiers();
            // Static, transient and final fields are left out.
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || Modifier.isFinal(mod)) {
                continue;
            }
            MemberInfo member = new MemberInfo(field);
            members.put(member.getName(), member);
        }
        try {
            // Only properties with both a getter and a setter are kept.
            for (PropertyDescriptor property : Introspector.getBeanInfo(type)
                    .getPropertyDescriptors()) {
                if ((property.getReadMethod() == null) || (property.getWriteMethod() == null)) {
                    // skip read _and_ write-only properties
                    continue;
                }
                MemberInfo member = new MemberInfo(property);
                members.put(member.getName(), member);
            }
        } catch (IntrospectionException ex) {
            // On introspection failure the public fields collected so far are kept and no error is
            // thrown.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the list of members found.
     * 
     * @return list of members found in class
     */
    public Collection<MemberInfo> getMembers() {
        return members.values();
    }

}
