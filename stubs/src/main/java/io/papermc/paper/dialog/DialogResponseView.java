// Stand-in for the Paper API (io.papermc.paper.dialog.DialogResponseView): the values a player entered.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    String getText(String key);
    Float getFloat(String key);
}
