/*
 * Callback through which taximeter parameter answers and command errors reach Calibrator.
 */
package lorbetro.calibrator.interfaces;

import lorbetro.dev.taximeter.commands.ReadTaximeterParameterResponse;
import lorbetro.dev.taximeter.commands.TaxCmdAnswer;

public interface CalibratorInterface {
    void taximeterParameter(ReadTaximeterParameterResponse parameterResponse);
    void commandError(TaxCmdAnswer errorCode);
}
