function addCSSRule(selector, rule) {
    if (mySheet.insertRule) {
        mySheet.insertRule(selector + ' { ' + rule + ' }', mySheet.cssRules.length);
    } else {
        mySheet.addRule(selector, rule);
    }
}
