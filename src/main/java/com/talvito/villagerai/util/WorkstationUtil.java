/*
 * Decides whether a block state is a workstation at all, and whether it suits a given profession.
 * isCompatibleWorkstation first asks the point-of-interest lookup class_7477.method_43989 and
 * tests the result against both profession predicates. If that gives no match, it falls back to a
 * fixed table in which each listed profession accepts one block. The table's blocks are the same
 * thirteen that isAnyWorkstation checks.
 */
package com.talvito.villagerai.util;

import java.util.Optional;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_3852;
import net.minecraft.class_4158;
import net.minecraft.class_6880;
import net.minecraft.class_7477;

public final class WorkstationUtil {
	private WorkstationUtil() {
	}

	/**
	 * False only for field_17051 and field_17062; every other profession value returns true.
	 */
	public static boolean shouldHaveWorkplace(class_3852 profession) {
		return profession != class_3852.field_17051 && profession != class_3852.field_17062;
	}

	/**
	 * A pure block-identity test with no profession involved.
	 */
	public static boolean isAnyWorkstation(class_2680 state) {
		return state.method_27852(class_2246.field_16328)
				|| state.method_27852(class_2246.field_16333)
				|| state.method_27852(class_2246.field_10333)
				|| state.method_27852(class_2246.field_16336)
				|| state.method_27852(class_2246.field_10593)
				|| state.method_27852(class_2246.field_17563)
				|| state.method_27852(class_2246.field_16331)
				|| state.method_27852(class_2246.field_16337)
				|| state.method_27852(class_2246.field_16330)
				|| state.method_27852(class_2246.field_10083)
				|| state.method_27852(class_2246.field_16329)
				|| state.method_27852(class_2246.field_16334)
				|| state.method_27852(class_2246.field_16335);
	}

	public static boolean isCompatibleWorkstation(class_3852 profession, class_2680 state) {
		// Professions without a workplace reject every state before any lookup is made.
		if (!shouldHaveWorkplace(profession)) {
			return false;
		}

		Optional<class_6880<class_4158>> poiType = class_7477.method_43989(state);
		// A match on either predicate accepts the state. An empty Optional falls through to the
		// table.
		if (poiType.filter(type -> profession.comp_819().test(type) || profession.comp_820().test(type)).isPresent()) {
			return true;
		}

		// Fallback table, reached only when the lookup gives no match. Each profession accepts
		// exactly one block here.
		if (profession == class_3852.field_17052) {
			return state.method_27852(class_2246.field_16333);
		}
		if (profession == class_3852.field_17053) {
			return state.method_27852(class_2246.field_16334);
		}
		if (profession == class_3852.field_17054) {
			return state.method_27852(class_2246.field_16336);
		}
		if (profession == class_3852.field_17055) {
			return state.method_27852(class_2246.field_10333);
		}
		if (profession == class_3852.field_17056) {
			return state.method_27852(class_2246.field_17563);
		}
		if (profession == class_3852.field_17057) {
			return state.method_27852(class_2246.field_16328);
		}
		if (profession == class_3852.field_17058) {
			return state.method_27852(class_2246.field_16331);
		}
		if (profession == class_3852.field_17059) {
			return state.method_27852(class_2246.field_10593);
		}
		if (profession == class_3852.field_17060) {
			return state.method_27852(class_2246.field_16330);
		}
		if (profession == class_3852.field_17061) {
			return state.method_27852(class_2246.field_16335);
		}
		if (profession == class_3852.field_17063) {
			return state.method_27852(class_2246.field_10083);
		}
		if (profession == class_3852.field_17064) {
			return state.method_27852(class_2246.field_16329);
		}
		if (profession == class_3852.field_17065) {
			return state.method_27852(class_2246.field_16337);
		}

		// Professions absent from the table, with no lookup match, get false.
		return false;
	}
}
