// 起卦：auto 1 时间、2 报数、0 手工；结果由 Engine.paipan 读取。
window.STGua = (function () {
    var D = window.ST_DATA, B = D.BAGUA, i;
    for (i = 0; i < B.length; i++) B[i][11] = B[i][2]; // 六爻二进制放到第 11 列
    // 先天八卦 1-8：三爻（自下而上）、卦名、五行
    var XT = ['111', '110', '101', '100', '011', '010', '001', '000'];
    var NAME = '乾兑离震巽坎艮坤', XING = '金金火木木水土土', WX = '木火土金水';
    var SHEN = ['青龙', '朱雀', '勾陈', '螣蛇', '白虎', '玄武'];
    var SHEN0 = [0, 0, 1, 1, 2, 3, 4, 4, 5, 5]; // 日干起六神

    function row(bin) { // 文王序行号，1 起
        for (var k = 0; k < B.length; k++) if (B[k][11] === bin) return k + 1;
        return 0;
    }
    function name(bin) { return B[row(bin) - 1][0]; }
    function mod(n, m) { return (n % m) || m; }
    function flip(s) { return s.replace(/./g, function (c) { return c === '1' ? '0' : '1'; }); }
    function gua(t) { var k = XT.indexOf(t); return NAME.charAt(k) + XING.charAt(k); }
    // 体用：a 生 b 得 1，a 克 b 得 2
    function rel(a, b) { return (WX.indexOf(b.charAt(1)) - WX.indexOf(a.charAt(1)) + 5) % 5; }
    function duan(ben, lowest) {
        if (lowest < 0) return '静卦';
        var d = lowest < 3, y = gua(ben.substr(d ? 0 : 3, 3)), t = gua(ben.substr(d ? 3 : 0, 3));
        return rel(y, t) === 1 ? '用' + y + '生体' + t + ' 大吉' : rel(t, y) === 2 ? '体' + t + '克用' + y + ' 吉'
            : rel(t, y) === 1 ? '体' + t + '生用' + y + ' 小凶' : rel(y, t) === 2 ? '用' + y + '克体' + t + ' 凶'
            : '体' + t + '用' + y + '比和 吉';
    }

    function paipan(p) {
        var l = Packages.com.nlf.calendar.Solar.fromYmdHms(p.sely, p.selmo, p.seld, p.selh, p.selm, 0).getLunar();
        var zhi = Number(l.getTimeZhiIndex()) + 1, auto = Number(p.auto), yao = [], up, down, dong = '';
        if (auto === 0) {
            for (i = 0; i < 6; i++) yao.push(Number(p['Y' + (i + 1)]));
        } else {
            if (auto === 1) {
                var s = Number(l.getYearZhiIndex()) + 1 + Math.abs(Number(l.getMonth())) + Number(l.getDay());
                up = s; down = dong = s + zhi;
            } else {
                up = Number(p.bsnums_up); down = Number(p.bsnums_down);
                dong = p.bsnums_dong === '' ? up + down + zhi : Number(p.bsnums_dong);
            }
            var bin = XT[mod(down, 8) - 1] + XT[mod(up, 8) - 1];
            for (i = 0; i < 6; i++) yao.push(Number(bin.charAt(i)) + (i === mod(dong, 6) - 1 ? 2 : 0));
        }
        var ben = '', bian = '', lowest = -1;
        for (i = 0; i < 6; i++) {
            ben += yao[i] % 2;
            bian += (yao[i] >= 2 ? 1 - yao[i] % 2 : yao[i] % 2);
            if (yao[i] >= 2 && lowest < 0) lowest = i;
        }
        if (auto === 0) { up = XT.indexOf(ben.substr(3)) + 1; down = XT.indexOf(ben.substr(0, 3)) + 1; }
        var j = row(ben), k = row(bian), ls = [];
        for (i = 0; i < 6; i++) ls.push(SHEN[(SHEN0[Number(l.getDayGanIndex())] + i) % 6]);
        return {
            input: p, auto: ['手工起卦', '时间起卦', '报数起卦'][auto],
            guashi: B[j - 1][0] + (lowest < 0 ? '' : ' 之 ' + B[k - 1][0]),
            lunar: String(l.toString()),
            gz: [String(l.getYearInGanZhi()), String(l.getMonthInGanZhi()), String(l.getDayInGanZhi()), String(l.getTimeInGanZhi())],
            shizhi: String(l.getTimeZhi()), shangguashu: String(up), xiaguashu: String(down), bianguashu: String(dong),
            yao: yao, benggua: ben, biangua: bian, isbiangua: lowest >= 0, j: j, k: k,
            huguaname: name(ben.substr(1, 3) + ben.substr(2, 3)), yinName: name(flip(ben)),
            fanName: name(ben.split('').reverse().join('')), liuShen: ls, guaci: B[j - 1][1],
            duan: duan(ben, lowest), TG: D.TG, DZ: D.DZ, tables: {BAGUA: B, BIAN: B}
        };
    }
    return {paipan: paipan};
})();
