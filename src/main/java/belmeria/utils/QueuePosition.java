package belmeria.utils;

import java.io.Serializable;

import belmeria.preferences.CompanyInfo;

/**
 * Serializable record of a place in a queue, the queue size and a district id.
 */
public class QueuePosition implements Serializable {
    private static final long serialVersionUID = -7642644533497594344L;
    public int qPlace = 0;
    public int qCount = 0;
    public int districtId = 0;

    @Override
    public String toString() {
        // Formats as place/count followed by the district looked up from company data, for example
        // "2/5 (name)".
        return qPlace+"/"+qCount + " ("+ CompanyInfo.getCompany().getDistrictById(districtId)+")";
    }

}
