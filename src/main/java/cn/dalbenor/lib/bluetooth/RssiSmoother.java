/*
 * Smooths RSSI per MAC: each reading joins that MAC's list of the latest N values, N being the
 * number of factors, and the result is the factor-weighted mean of those values sorted from
 * strongest to weakest. enable must have set a non-null factors array before smooth is called.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/*****************
 * 对原始RSSI值做平滑处理
 *****************/

public class RssiSmoother {

    HashMap<String, ArrayList<Integer>> _rssiCache = new HashMap<>();

    boolean _enabled = false;
    float[] _rssiFactors = null;

    void enable(boolean enable, float[] factors) { _enabled = enable; _rssiFactors = factors; }
    Boolean isEnabled() { return _enabled; }
    // _rssiFactors：按降序排列后的各RSSI值的加权系数，其个数即为缓存的RSSI个数


    int smooth(String mac, int rssi) {
        ArrayList<Integer> rssis;
        if (_rssiCache.containsKey(mac) == false) {
            rssis = new ArrayList<Integer>();
            _rssiCache.put(mac, rssis);
        } else {
            rssis = _rssiCache.get(mac);
        }
        rssis.add(rssi);

        while (rssis.size() > _rssiFactors.length) {
            rssis.remove(0);
        }
        // Sorting a copy keeps the cache in arrival order, which the trim above relies on.
        ArrayList<Integer> rssi_copy = (ArrayList<Integer>)rssis.clone();

        // sort, descending
        Collections.sort(rssi_copy, new Comparator<Integer>()
        {
        @Override
        public int compare (Integer o1, Integer o2)
        {
        return (o2.compareTo(o1)  );
        }
        });

        float sum = 0; // 用float累加加权值，除以所用系数之和后四舍五入
        float factorSum = 0;
        // Example with factors 0.5, 0.3, 0.2 and readings -60, -70, -65: sorted -60, -65, -70
        // gives -63.5, which Math.round turns into -63. With fewer readings than factors, only the
        // first factors are used and divided by their own sum.
        for (int i=0; i<rssi_copy.size(); i++) {
            sum += rssi_copy.get(i) * _rssiFactors[i];
            factorSum += _rssiFactors[i];
        }
        return Math.round(sum / factorSum);
    }

}
