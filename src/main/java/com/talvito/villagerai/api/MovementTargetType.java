/*
 * Categories a movement request can name as its destination.
 */
package com.talvito.villagerai.api;

public enum MovementTargetType {
    HOME,
    SOCIAL_TARGET,
    MEETING_POINT,
    SHELTER,
    CUSTOM_POINT
}
