package com.draribex.plugin.core.services;

import com.draribex.plugin.settings.VariableSettings;
import com.draribex.plugin.utils.CoreFactory;

import java.util.Objects;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UtilsService {
    public final CoreFactory coreFactory;

    public UtilsService(CoreFactory coreFactory){
        this.coreFactory = coreFactory;
    }

    /**
     * Returns the number in capture group adNumber of the first match of adRegex1. adRegex2 is
     * tried only when adRegex1 does not match. Returns null on no match or on any failure, such as
     * an invalid pattern, a missing group, non-numeric text or a null input. Both patterns are
     * compiled on every call.
     */
    public Double getLastNumberIfValid(String string) {

        try {
            VariableSettings variableSettings = coreFactory.getVariableSettings();
            // Define regular expressions for the specific pattern a and b
            String regexPattern1 = variableSettings.adRegex1;
            String regexPattern2 = variableSettings.adRegex2;

            // Compile the regular expressions
            Pattern patternA = Pattern.compile(regexPattern1);
            Pattern patternB = Pattern.compile(regexPattern2);

            // Match the input string against both patterns
            Matcher matcherA = patternA.matcher(string);
            Matcher matcherB = patternB.matcher(string);

            if (matcherA.find()) {
                // Extract and return the last number from the match in pattern1
                String lastNumberStr1 = matcherA.group(variableSettings.adNumber);
                // An optional group that did not take part in the match yields null.
                // requireNonNull turns that into an exception, which the catch maps to null.
                return Double.parseDouble(Objects.requireNonNull(lastNumberStr1));
            } else if (matcherB.find()) {
                // Extract and return the last number from the match in pattern2
                String lastNumberStr2 = matcherB.group(variableSettings.adNumber);
                return Double.parseDouble(Objects.requireNonNull(lastNumberStr2));
            } else {
                // No match found for either patterns
                return null;
            }
        }
        catch (Exception ignored){
            return null;
        }
    }

}
