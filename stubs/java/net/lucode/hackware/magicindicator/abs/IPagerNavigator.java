/*
 * Stand-in for net.lucode.hackware.magicindicator.abs.IPagerNavigator of the MagicIndicator
 * library (hackware1993), which no registry here serves: the navigator that a MagicIndicator hosts.
 */
package net.lucode.hackware.magicindicator.abs;

public interface IPagerNavigator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    void onAttachToMagicIndicator();

    void onDetachFromMagicIndicator();

    void notifyDataSetChanged();
}
