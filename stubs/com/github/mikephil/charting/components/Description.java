// Stand-in for MPAndroidChart's chart description (com.github.mikephil.charting.components.Description);
// MPAndroidChart is not served by Maven Central. It has no text, so the stand-in chart draws none.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
