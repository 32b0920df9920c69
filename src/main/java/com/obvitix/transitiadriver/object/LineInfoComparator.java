/*
 * Orders lines by Thai name with NaturalOrderComparator, then, when the names tie, by detail text
 * in plain string order.
 */
package com.obvitix.transitiadriver.object;

import com.obvitix.transitiadriver.helper.NaturalOrderComparator;

import java.util.Comparator;

public class LineInfoComparator implements Comparator<LineInfo> {

    @Override
    public int compare(LineInfo infoA, LineInfo infoB) {
        NaturalOrderComparator naturalOrderComparator = new NaturalOrderComparator();
        int result = naturalOrderComparator.compare(infoA.getNameTH(), infoB.getNameTH());
        // Example: two lines with the same Thai name and details "A" and "B" fall to this step,
        // and "A" sorts first.
        if (result == 0) {
            // A missing detail sorts as an empty one.
            result = (infoA.getDetail() == null ? "" : infoA.getDetail())
                    .compareTo(infoB.getDetail() == null ? "" : infoB.getDetail());
        }
        return result;
    }

}
