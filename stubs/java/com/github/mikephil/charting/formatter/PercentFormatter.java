// Stand-in for MPAndroidChart 2.x (com.github.PhilJay:MPAndroidChart), which no registry reachable
// here serves. Only the members the app calls.
package com.github.mikephil.charting.formatter;

/** Formats values as percentages. The stand-in chart draws no values, so it has no members. */
public class PercentFormatter {
}
