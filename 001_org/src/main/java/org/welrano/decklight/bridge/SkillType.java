package org.welrano.decklight.bridge;

/**
 * Skill classification for bouncelets and ports, ranging from simplified to
 * expert in ordinal order. A higher skill level encloses the lower ones (i.e.
 * expert encloses advanced, advanced encloses normal, ...).
 */
public enum SkillType {
    SIMPLIFIED("Simplified"), NORMAL("Normal"), ADVANCED("Advanced"), EXPERT(
            "Expert");

    private final String name;

    private SkillType(final String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * True when curSkill is at or below baseSkill, e.g. isWorth(ADVANCED, NORMAL) is true and
     * isWorth(NORMAL, EXPERT) is false.
     */
    public static boolean isWorth(final SkillType baseSkill,
            final SkillType curSkill) {
        if (curSkill.ordinal() <= baseSkill.ordinal()) {
            return true;
        }
        return false;
    }
}
