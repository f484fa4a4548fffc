package com.bralevo.core.vds.tools;

/**
 * Holds the banner and usage text for a command-line tool. The accessors are final, so subclasses
 * can only set these values, not change how they are stored or read.
 */
public abstract class AbstractTool {

    protected String _bannerInfo;

    protected String _usageCommand;

    /**
     * Get the banner information for this tool
     *
     * @return Information about the tool
     */
    public final String getBannerInfo() {
        return _bannerInfo;
    }

    /**
     * Get the usage String for this tool
     *
     * @return Usage information for the tool
     */
    public final String getUsageCommand() {
        return _usageCommand;
    }

    /**
     * Set the banner information for this tool
     *
     * @param bannerInfo Banner information for the tool
     */
    public final void setBannerInfo(String bannerInfo) {
        _bannerInfo = bannerInfo;
    }

    /**
     * Set the usage String for this tool
     *
     * @param usageCommand Set the usageCommand for the tool
     */
    public final void setUsageCommand(String usageCommand) {
        _usageCommand = usageCommand;
    }
}
