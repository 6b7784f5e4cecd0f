/*
 * Checks that MemberInfo finds a property named Width on Box through getWidth alone, reports it
 * read-only since no setter exists, and reads 3 through it.
 */
package org.welrano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemberInfoTest {

    public static class Box {
        private int width = 3;

        public int getWidth() {
            return width;
        }
    }

    @Test
    public void propertyWithOnlyAGetterIsFoundAsReadOnly() throws Exception {
        MemberInfo member = new MemberInfo(Box.class, "Width");
        assertTrue(member.isProperty());
        assertTrue(member.isReadOnly());
        assertEquals(3, member.getValue(new Box()));
    }
}
