// Stand-in for the Paper API (io.papermc.paper.plugin.configuration.PluginMeta).
package io.papermc.paper.plugin.configuration;

import java.util.List;

/**
 * Declares fewer methods than Paper's interface.
 */
public interface PluginMeta {
    String getName();
    String getVersion();
    List<String> getPluginDependencies();
    List<String> getPluginSoftDependencies();
    List<String> getLoadBeforePlugins();
}
