/*
 * Each call draws one entry from each of three fixed word lists independently and concatenates
 * them, with no check against names produced earlier, so repeats are possible.
 */
package com.example.horseracing;

import java.util.concurrent.ThreadLocalRandom;

/**
 * ランダムな馬名を生成するユーティリティ。
 * 接頭語 + 中間語 + 接尾語を組み合わせて名前を作る。
 */
public final class NameGenerator {

    private static final String[] PREFIXES = {
            "スーパー", "ワンダー", "ブラック", "ホワイト", "レッド", "ブルー", "ゴールデン", "サクラ", "ミスター", "ミス",
            "シンボリ", "ナリタ", "メジロ", "トウカイ", "サイレンス", "ディープ", "アドマイヤ", "エア", "キング", "マヤノ",
            "アグネス"
    };

    private static final String[] SUFFIXES = {
            "インパクト", "シップ", "キャップ", "スズカ", "ウララ", "テイオー", "マックイーン", "ライス", "ブルボン",
            "シャトル", "トップガン", "グルーヴ", "ドーベル", "スカーレット", "ウオッカ", "カフェ", "タキオン", "バクシンオー"
    };

    private static final String[] MIDDLES = {
            "ノ", "ノヴァ", "スピカ", "スター", "ムーン", "サン", "ウィング", "ブレイズ", "ブリーズ", "ライト",
            "フレア", "アロー", "ランナー", "ダッシュ", "ストーム", "リーフ", "リバー", "ロード", "クラウン",
            "ハート", "ソウル", "ドリーム", "メテオ", "ネオ", "ゼロ", "アルファ", "シグマ", "ルミナ", "フェザー", "ビート"
    };

    /**
     * The class has only static members, and this private constructor stops it from being
     * instantiated.
     */
    private NameGenerator() {
    }

    /**
     * With 21 prefixes, 30 middles and 18 suffixes, there are 21 × 30 × 18 = 11,340 possible
     * names.
     */
    public static String generate() {
        // ThreadLocalRandom.current() gives each calling thread its own generator, and
        // nextInt(length) returns an index from 0 to length - 1 with every entry equally likely.
        String pre = PREFIXES[ThreadLocalRandom.current().nextInt(PREFIXES.length)];
        String mid = MIDDLES[ThreadLocalRandom.current().nextInt(MIDDLES.length)];
        String suf = SUFFIXES[ThreadLocalRandom.current().nextInt(SUFFIXES.length)];
        return pre + mid + suf;
    }
}
