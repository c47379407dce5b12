/*
 * Orders friends by name, ignoring case, in descending order, because rhs is compared against lhs.
 */
package com.belberen.app.helper;

import com.belberen.app.object.friend;

import java.util.Comparator;

public class FriendComparator implements Comparator<friend> {

    @Override
    public int compare(friend lhs, friend rhs) {
        return rhs.name.compareToIgnoreCase(lhs.name);
    }

}
