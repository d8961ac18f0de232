package com.example.horseracing;

import java.util.List;
import java.util.UUID;

//買い目リストに追加する一つ一つのアイテムを管理するクラス
public record BettingSlipItem(List<UUID> horseUUIDs, int amount) {}
