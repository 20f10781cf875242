// Stand-in for the Paper API (io.papermc.paper.registry.RegistryBuilderFactory).
package io.papermc.paper.registry;

public interface RegistryBuilderFactory<T, B extends RegistryBuilder<T>> {
    B empty();
}
