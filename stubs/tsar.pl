#!/usr/bin/perl
# Stand-in for the machine's tsar script, which can't be had here: it prints one JSON object in
# the shape TsarResult reads, with the cpu, mem, disk, load and net figures of this machine, read
# from /proc and df over an interval of half a second.
use strict;
use warnings;

my $INTERVAL = 0.5;

sub read_lines { my ($file) = @_; open(my $fh, '<', $file) or die "$file: $!"; my @lines = <$fh>; close($fh); return @lines; }

# cpu: (busy, total) jiffies of the "cpu" line; idle and iowait count as idle
sub cpu_times {
    my @t = (split(' ', (grep { /^cpu / } read_lines('/proc/stat'))[0]))[1 .. 8];
    my $total = 0; $total += $_ for @t;
    return ($total - $t[3] - $t[4], $total);
}

# net: bytes and packets in and out, summed over the interfaces but lo
sub net_counters {
    my @sum = (0, 0, 0, 0);
    for (read_lines('/proc/net/dev')) {
        next unless /^\s*([^:\s]+):(.*)$/ && $1 ne 'lo';
        my @f = split(' ', $2);
        $sum[0] += $f[0]; $sum[1] += $f[8]; $sum[2] += $f[1]; $sum[3] += $f[9];
    }
    return @sum;
}

# tcp: OutSegs and RetransSegs
sub tcp_counters {
    my ($head, $values) = grep { /^Tcp:/ } read_lines('/proc/net/snmp');
    my @names = split(' ', $head);
    my %tcp; @tcp{@names} = split(' ', $values);
    return ($tcp{OutSegs}, $tcp{RetransSegs});
}

my @cpu0 = cpu_times(); my @net0 = net_counters(); my @tcp0 = tcp_counters();
select(undef, undef, undef, $INTERVAL);
my @cpu1 = cpu_times(); my @net1 = net_counters(); my @tcp1 = tcp_counters();

my %m;
my $cpu_total = $cpu1[1] - $cpu0[1];
$m{cpu} = $cpu_total > 0 ? 100 * ($cpu1[0] - $cpu0[0]) / $cpu_total : 0;

my %mem = map { /^(\w+):\s+(\d+)/ ? ($1 => $2) : () } read_lines('/proc/meminfo');
$m{mem_total} = $mem{MemTotal};
$m{mem_free} = $mem{MemFree};
$m{mem_buff} = $mem{Buffers};
$m{mem_cach} = $mem{Cached};
$m{mem_used} = $mem{MemTotal} - $mem{MemFree} - $mem{Buffers} - $mem{Cached};
$m{mem} = 100 * $m{mem_used} / $mem{MemTotal};

my @df = split(' ', (`df -P -k /`)[1]);
$m{df_} = $df[4] =~ /(\d+)/ ? $1 : 0;

@m{qw(load1 load5 load15)} = (split(' ', (read_lines('/proc/loadavg'))[0]))[0 .. 2];

@m{qw(ifin ifout pktin pktout)} = map { ($net1[$_] - $net0[$_]) / $INTERVAL } 0 .. 3;
my $out_segs = $tcp1[0] - $tcp0[0];
$m{TCPretr} = $out_segs > 0 ? 100 * ($tcp1[1] - $tcp0[1]) / $out_segs : 0;

print '{"collection_flag":0,"error_info":"","MSG":[{'
    . join(',', map { sprintf('"%s":%.2f', $_, $m{$_}) } sort keys %m) . "}]}\n";
