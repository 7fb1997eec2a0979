package com.example.classicnovelsreader.ui;

import com.example.classicnovelsreader.utils.ReaderSettingsManager;

/** switch 语句所用的枚举序号映射表。 */
class ReaderActivity$11 {
    /**
     * Each table maps an enum constant's ordinal to a case number starting at 1. Sizing the array
     * from values().length keeps every ordinal in range, and any entry left at 0 matches no case.
     */
    static final int[] $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$LatinTypeface = new int[ReaderSettingsManager.LatinTypeface.values().length];
    static final int[] $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$ReaderTypeface;
    static final int[] $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$TextSizeLevel;

    static {
        // Each assignment has its own try so that a constant missing at run time
        // (NoSuchFieldError) leaves only its own entry at 0 while the rest still load.
        try {
            $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$LatinTypeface[ReaderSettingsManager.LatinTypeface.SANS.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$LatinTypeface[ReaderSettingsManager.LatinTypeface.SERIF.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$ReaderTypeface = new int[ReaderSettingsManager.ReaderTypeface.values().length];
        try {
            $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$ReaderTypeface[ReaderSettingsManager.ReaderTypeface.XINGKAI.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$ReaderTypeface[ReaderSettingsManager.ReaderTypeface.LISHU.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$ReaderTypeface[ReaderSettingsManager.ReaderTypeface.SONGTI.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$ReaderTypeface[ReaderSettingsManager.ReaderTypeface.KAITI.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$TextSizeLevel = new int[ReaderSettingsManager.TextSizeLevel.values().length];
        try {
            $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$TextSizeLevel[ReaderSettingsManager.TextSizeLevel.SMALL.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$TextSizeLevel[ReaderSettingsManager.TextSizeLevel.LARGE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$TextSizeLevel[ReaderSettingsManager.TextSizeLevel.XLARGE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            // These values are case numbers, not ordinals. MEDIUM's 4 says nothing about where it
            // sits in TextSizeLevel.
            $SwitchMap$com$example$classicnovelsreader$utils$ReaderSettingsManager$TextSizeLevel[ReaderSettingsManager.TextSizeLevel.MEDIUM.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
    }
}
