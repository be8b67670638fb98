/*
 * Declares one accessor through which an implementing object hands out its TaskData.
 */
package com.talvito.villagerai.util;

public interface VillagerAITaskDataProvider {
    TaskData getVillagerAI$taskData();
}
