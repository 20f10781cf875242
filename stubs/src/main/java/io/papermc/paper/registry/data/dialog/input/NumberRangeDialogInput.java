// Stand-in for the Paper API (io.papermc.paper.registry.data.dialog.input.NumberRangeDialogInput).
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * Unlike Paper, no width(), labelFormat() or step() getters.
 */
public interface NumberRangeDialogInput extends DialogInput {
    Component label();
    float start();
    float end();
    Float initial();

    interface Builder {
        Builder width(int width);
        Builder labelFormat(String labelFormat);
        Builder initial(Float initial);
        Builder step(Float step);
        NumberRangeDialogInput build();
    }
}
