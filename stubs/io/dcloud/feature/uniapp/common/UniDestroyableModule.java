// Stand-in for uni-app (the host runtime, which no registry serves): a module the host destroys with its page.
package io.dcloud.feature.uniapp.common;

public abstract class UniDestroyableModule extends UniModule {
    public abstract void destroy();
}
